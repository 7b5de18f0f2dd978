/*
 * Keeps purchases keyed by SKU in a LinkedHashMap, so getAllPurchases lists them in first-added
 * order. Adding a purchase whose SKU is already present replaces the old one but keeps its place.
 */
package com.valtador.sheepong.helper.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned in-app purchases that passed the signature check, one per SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
