/*
 * STAND-IN for the app store's billing service (no billing library is served by a registry here).
 * It knows the products of the app (its SKUs and prices) and answers every purchase as unpaid.
 * Items count as owned only after a test's own call to setOwnedForTest; nothing else marks them.
 * Owned items belong to the running application (one process, one store user).
 */
package billing;

import android.app.ActivityThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingStore {

    public static final int RESULT_OK = 0;
    public static final int RESULT_UNPAID = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    public static final String CURRENCY_CODE = "EUR";

    private static BillingStore instance;

    private final Object application;
    private final Map<String, Long> priceMicros = new LinkedHashMap<>();
    private final List<String> ownedSkus = new ArrayList<>();

    private BillingStore(Object application) {
        this.application = application;
        priceMicros.put("pro", 4990000L);
        priceMicros.put("remove_ads", 1990000L);
        priceMicros.put("mouse", 2490000L);
        priceMicros.put("slideshow", 1990000L);
        priceMicros.put("media", 1490000L);
    }

    /**
     * The store of the running application; a new application (a new test) meets a new store.
     */
    public static synchronized BillingStore getInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new BillingStore(application);
        }
        return instance;
    }

    public boolean isBillingSupported() {
        return true;
    }

    /**
     * The product's price in millionths of the currency, or null for an unknown SKU.
     */
    public Long getPriceMicros(String sku) {
        return priceMicros.get(sku);
    }

    public String getFormattedPrice(String sku) {
        Long micros = priceMicros.get(sku);
        return micros == null ? null : String.format(java.util.Locale.US, "%.2f %s", micros / 1E6, CURRENCY_CODE);
    }

    /**
     * A purchase needs a payment, which no stand-in can take: every known item answers unpaid.
     */
    public synchronized int purchase(String sku) {
        return priceMicros.containsKey(sku) ? RESULT_UNPAID : RESULT_ITEM_UNAVAILABLE;
    }

    public synchronized List<String> getOwnedSkus() {
        return new ArrayList<>(ownedSkus);
    }

    /**
     * Test-only: marks an item as owned by this application's store user.
     */
    public synchronized void setOwnedForTest(String sku) {
        if (!ownedSkus.contains(sku)) {
            ownedSkus.add(sku);
        }
    }
}
