package com.renrafen.lib.billing.function;

import java.util.ArrayList;
import java.util.List;

/**
 * A paid function: its type, the in-app and subscription SKUs that unlock it, and the other function
 * types whose purchase also unlocks it.
 */
public class BillingFunction {
    private final String functionType;
    private final List<String> inAppSkuIds;
    private final List<String> subsSkuIds;
    private final String[] bindFunctions;

    /**
     * @param inAppSkuIds   may be null
     * @param subsSkuIds    may be null
     * @param bindFunctions may be null
     */
    public BillingFunction(String functionType, List<String> inAppSkuIds, List<String> subsSkuIds, String[] bindFunctions) {
        this.functionType = functionType;
        // The lists and array are kept as given, not copied.
        this.inAppSkuIds = inAppSkuIds;
        this.subsSkuIds = subsSkuIds;
        this.bindFunctions = bindFunctions;
    }

    public String getFunctionType() {
        return functionType;
    }

    /**
     * @return the in-app and the subscription SKUs together
     */
    public List<String> getSkuIds() {
        // A new list on each call, with in-app SKUs first, then subscription SKUs; empty when both
        // are null.
        List<String> skuIds = new ArrayList<>();
        if (inAppSkuIds != null) {
            skuIds.addAll(inAppSkuIds);
        }
        if (subsSkuIds != null) {
            skuIds.addAll(subsSkuIds);
        }
        return skuIds;
    }

    public List<String> getInAppSkuIds() {
        // May return null, unlike getSkuIds.
        return inAppSkuIds;
    }

    public List<String> getSubsSkuIds() {
        return subsSkuIds;
    }

    public String[] getBindFunctions() {
        return bindFunctions;
    }
}
