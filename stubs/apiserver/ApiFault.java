package apiserver;

/**
 * Part of the replacement of the app's API server (see ApiServer): the fault a call answers with
 * when the caller may not make it or asks for what is not there. It carries its message only.
 */
public class ApiFault extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ApiFault(String _message)
	{
		super(_message, null, false, false);
	}
}
