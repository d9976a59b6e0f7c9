/*
 * Holds a shared string constant naming the invalid-snapshot query error.
 */
package dev.calnolix.adapter.cubism.service.query;

final class ServiceError {

	static final String INVALID_SNAPSHOT = "cubism.query.snapshot.invalid";

	private ServiceError() {
	}
}
