/*
 * Distribution targets; AppConstants uses the chosen one for store links and download paths.
 */
package com.ellaria.core;

public enum BuildTarget
{
    GOOGLE, AMAZON, BN, SAMSUNG, OEM, IOS
};
