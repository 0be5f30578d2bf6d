/*
 * Holds a claim's sale and rental state, along with the UUIDs of the players renting it. copyOf
 * builds a separate instance from any EconomyDataGetter, and isUserRenting answers by looking up
 * the user's UUID in that renter set.
 */
package com.ralrolix.claim;

import com.ralrolix.api.data.EconomyDataGetter;
import com.ralrolix.api.economy.PaymentType;
import com.ralrolix.permission.GDPermissionUser;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GDEconomyData implements EconomyDataGetter {

    private boolean forSale;
    private boolean forRent;
    private double salePrice;
    private double rentRate;
    /**
     * Never null: the full constructor falls back to UNDEFINED as well.
     */
    private PaymentType paymentType = PaymentType.UNDEFINED;
    /**
     * Owned by this object; the constructor copies the given ids in rather than keeping the
     * caller's set.
     */
    private final Set<UUID> renters = new HashSet<>();

    public GDEconomyData() {
    }

    public GDEconomyData(boolean forSale, boolean forRent, double salePrice, double rentRate, PaymentType paymentType, Set<UUID> renters) {
        this.forSale = forSale;
        this.forRent = forRent;
        this.salePrice = salePrice;
        this.rentRate = rentRate;
        this.paymentType = paymentType == null ? PaymentType.UNDEFINED : paymentType;
        if (renters != null) {
            this.renters.addAll(renters);
        }
    }

    public static GDEconomyData copyOf(EconomyDataGetter data) {
        if (data == null) {
            return new GDEconomyData();
        }
        // A null source gives an all-default instance. Renters only carry over from a
        // GDEconomyData source; any other getter yields an empty renter set.
        return new GDEconomyData(data.isForSale(), data.isForRent(), data.getSalePrice(), data.getRentRate(), data.getPaymentType(),
                data instanceof GDEconomyData ? ((GDEconomyData) data).getRenters() : null);
    }

    @Override
    public boolean isForSale() {
        return this.forSale;
    }

    @Override
    public boolean isForRent() {
        return this.forRent;
    }

    @Override
    public double getSalePrice() {
        return this.salePrice;
    }

    @Override
    public double getRentRate() {
        return this.rentRate;
    }

    @Override
    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    public Set<UUID> getRenters() {
        // Returns the live set, so changes made through it change this object.
        return this.renters;
    }

    @Override
    public boolean isUserRenting(GDPermissionUser user) {
        // A null user counts as not renting.
        return user != null && this.renters.contains(user.getUniqueId());
    }
}
