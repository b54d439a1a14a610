// Stand-in for the Play in-app billing helper (v3), which no registry serves: see IabHelper.
package billing;

/** One bought product. */
public class Purchase
{
	private final String m_sku;
	private final long m_purchaseTime;

	/**
	 * The Play helper's Purchase parses the store's JSON and signature instead.
	 */
	public Purchase(String _sku, long _purchaseTime)
	{
		m_sku = _sku;
		m_purchaseTime = _purchaseTime;
	}

	public String getSku()
	{
		return m_sku;
	}

	/** Milliseconds since 1970. */
	public long getPurchaseTime()
	{
		return m_purchaseTime;
	}
}
