/*
 * Declares an empty public class with no fields or methods.
 */
package jp.dalrezo.sdk.util;

public class BluetoothGamePad {}
