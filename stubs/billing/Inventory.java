// Stand-in for the Play in-app billing helper (v3), which no registry serves: see IabHelper.
package billing;

import java.util.HashMap;
import java.util.Map;

/** The products the user owns. */
public class Inventory
{
	private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	Inventory(Map<String, Purchase> _purchases)
	{
		m_purchases.putAll(_purchases);
	}

	public boolean hasPurchase(String _sku)
	{
		return m_purchases.containsKey(_sku);
	}

	public Purchase getPurchase(String _sku)
	{
		return m_purchases.get(_sku);
	}
}
