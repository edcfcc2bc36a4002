/*
 * Pairs an Integer key with a String value on Android's Pair, exposing first as getKey and second
 * as getValue.
 */
package jp.dalrezo.sdk.util;

import android.util.Pair;

public class KeyValuePair extends Pair<Integer, String>
{
    public KeyValuePair(Integer key, String value)
    {
        super(key, value);
    }

    public Integer getKey()
    {
        return first;
    }

    public String getValue()
    {
        return second;
    }

}
