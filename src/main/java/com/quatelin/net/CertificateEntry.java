/*
 * Pairs a certificate of any type with its entry name, both fixed at construction.
 */
package com.quatelin.net;

public class CertificateEntry<T> {
	public final String entryName;
	public final T certificate;

	public CertificateEntry(String name, T certificate) {
		entryName = name;
		this.certificate = certificate;
	}
}
