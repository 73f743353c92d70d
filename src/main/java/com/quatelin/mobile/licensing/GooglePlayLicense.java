/*
 * Empty class with no fields or methods.
 */
package com.quatelin.mobile.licensing;

public class GooglePlayLicense
{
}
