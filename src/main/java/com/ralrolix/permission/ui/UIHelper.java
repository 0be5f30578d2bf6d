package com.ralrolix.permission.ui;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.Comparator;

public class UIHelper {

    public static final Comparator<Component> PLAIN_COMPARATOR = Comparator.comparing(component -> PlainTextComponentSerializer.plainText().serialize(component));
}
