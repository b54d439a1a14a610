// Stand-in for the Play in-app billing helper (v3), which no registry serves: see IabHelper.
package billing;

/** The outcome of a billing operation: a response code and a message. */
public class IabResult
{
	private final int m_response;
	private final String m_message;

	/**
	 * Keeps the message as given; the Play helper's IabResult appends the response's description
	 * to it.
	 */
	public IabResult(int _response, String _message)
	{
		m_response = _response;
		m_message = _message;
	}

	public int getResponse()
	{
		return m_response;
	}

	public String getMessage()
	{
		return m_message;
	}

	public boolean isSuccess()
	{
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
