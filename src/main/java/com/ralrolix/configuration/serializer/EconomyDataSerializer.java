/*
 * Maps a claim's economy data to a node with keys for-sale, for-rent, sale-price, rent-rate,
 * payment-type and renters, and reads such a node back into a GDEconomyData. Missing keys read as
 * false, 0, UNDEFINED and no renters. Payment types are stored in lower case and matched against
 * the enum names after upper-casing.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.data.EconomyDataGetter;
import com.ralrolix.api.economy.PaymentType;
import com.ralrolix.claim.GDEconomyData;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.geantyref.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public class EconomyDataSerializer implements TypeSerializer<EconomyDataGetter> {

    @SuppressWarnings("serial")
    @Override
    public EconomyDataGetter deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // Stays UNDEFINED when the key is absent; a name that is present but unknown fails the
        // whole read.
        PaymentType paymentType = PaymentType.UNDEFINED;
        final String paymentTypeName = node.node("payment-type").getString();
        if (paymentTypeName != null) {
            try {
                // Upper-casing with the root locale lets the lower-case name written by serialize
                // match its constant, whatever the server's default locale is.
                paymentType = PaymentType.valueOf(paymentTypeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new SerializationException("Invalid payment type '" + paymentTypeName + "'");
            }
        }
        // The anonymous TypeToken subclass captures the generic Set<UUID> type so the elements are
        // read as UUIDs; the serial warning above is suppressed for that subclass.
        final Set<UUID> renters = node.node("renters").get(new TypeToken<Set<UUID>>(){}, new HashSet<>());
        return new GDEconomyData(
                node.node("for-sale").getBoolean(false),
                node.node("for-rent").getBoolean(false),
                node.node("sale-price").getDouble(0),
                node.node("rent-rate").getDouble(0),
                paymentType,
                renters);
    }

    @SuppressWarnings("serial")
    @Override
    public void serialize(Type type, @Nullable EconomyDataGetter economyData, ConfigurationNode node) throws SerializationException {
        if (economyData == null) {
            node.raw(null);
            return;
        }
        node.node("for-sale").set(economyData.isForSale());
        node.node("for-rent").set(economyData.isForRent());
        node.node("sale-price").set(economyData.getSalePrice());
        node.node("rent-rate").set(economyData.getRentRate());
        // Written in lower case; deserialize upper-cases it back.
        node.node("payment-type").set(economyData.getPaymentType().name().toLowerCase(Locale.ROOT));
        // Only GDEconomyData exposes renters; any other implementation writes an empty list.
        final Set<UUID> renters = economyData instanceof GDEconomyData ? ((GDEconomyData) economyData).getRenters() : new HashSet<>();
        node.node("renters").set(new TypeToken<Set<UUID>>(){}, renters);
    }
}
