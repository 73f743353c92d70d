/*
 * Four binding states, with helpers that split them into binding-or-bound and the rest.
 */
package com.quatelin.mobile.services;

public class ServiceConstants {

	public enum BindStatus {
		Unbound, Binding, Bound, Unbinding;

		public boolean bindingOrBound() {
			return this == Bound || this == Binding;
		}

		public boolean unbindingOrUnBound() {
			return !bindingOrBound();
		}
	};
}
