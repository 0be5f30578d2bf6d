package com.ralrolix.util;

import java.util.regex.Pattern;

public class CauseContextHelper {

    /**
     * One {@code key=value} argument. The value may be empty or hold further '=' signs, so
     * "group=" and "group=a=b" match and are left to the command to judge.
     */
    public static final Pattern CONTEXT_PATTERN = Pattern.compile("([^=\\s]+)=(\\S*)");
}
