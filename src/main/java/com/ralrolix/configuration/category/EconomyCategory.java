/*
 * Economy settings section: switches for the bank, tax and rent systems, all off by default, plus
 * the currency symbol.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;

@ConfigSerializable
public class EconomyCategory extends ConfigCategory {

    @Setting("bank-system")
    public boolean bankSystem = false;

    @Setting("tax-system")
    public boolean taxSystem = false;

    @Setting("currency-symbol")
    public String currencySymbol = "$";

    /**
     * Nested section written under rent; getRentCategory returns this same instance.
     */
    @Setting("rent")
    public RentCategory rent = new RentCategory();

    public RentCategory getRentCategory() {
        return this.rent;
    }

    @ConfigSerializable
    public static class RentCategory extends ConfigCategory {

        @Setting("rent-system")
        public boolean rentSystem = false;
    }
}
