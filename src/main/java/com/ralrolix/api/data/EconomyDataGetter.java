/*
 * Read access to a claim's sale and rent settings, plus a check of whether a given user is renting
 * it.
 */
package com.ralrolix.api.data;

import com.ralrolix.api.economy.PaymentType;
import com.ralrolix.permission.GDPermissionUser;

public interface EconomyDataGetter {

    boolean isForSale();

    boolean isForRent();

    double getSalePrice();

    double getRentRate();

    PaymentType getPaymentType();

    boolean isUserRenting(GDPermissionUser user);
}
