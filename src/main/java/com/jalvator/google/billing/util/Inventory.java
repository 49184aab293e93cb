package com.jalvator.google.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports as owned by the user.
 */
public class Inventory
{
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase)
    {
        mPurchases.add(purchase);
    }

    /**
     * A copy, in the store's order.
     */
    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(mPurchases);
    }
}
