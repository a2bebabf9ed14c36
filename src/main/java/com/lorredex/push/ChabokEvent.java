/*
 * Holds an event's revenue amount, optional currency and JSON payload. Revenue is accepted only
 * when it is zero or more, and a currency only when it is non-null and non-empty.
 */
package com.lorredex.push;

import org.json.JSONObject;

public class ChabokEvent {
    protected String currency;
    protected JSONObject data;
    protected Double revenue;

    public ChabokEvent(double revenue) {
        setRevenue(revenue);
    }

    public ChabokEvent(double revenue, String currency) {
        setRevenue(revenue, currency);
    }

    /**
     * A rejected amount leaves the field as it was, so -1.0 passed to a constructor leaves revenue
     * null.
     */
    public void setRevenue(double revenue) {
        if (checkRevenue(Double.valueOf(revenue))) {
            this.revenue = Double.valueOf(revenue);
        }
    }

    /**
     * Revenue and currency are set together or not at all. A negative amount, or a null or empty
     * currency, changes neither field; for example, (5.0, "") changes nothing.
     */
    public void setRevenue(double revenue, String currency) {
        if (checkRevenue(Double.valueOf(revenue)) && checkCurrency(currency)) {
            this.revenue = Double.valueOf(revenue);
            this.currency = currency;
        }
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    private boolean checkRevenue(Double revenue) {
        if (revenue == null) {
            return false;
        } else if (revenue.doubleValue() < 0.0d) {
            return false;
        } else {
            return true;
        }
    }

    private boolean checkCurrency(String currency) {
        if (currency == null) {
            return false;
        } else if (!currency.equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
