/*
 * Holds the endpoint, request type, status and tracing-header flag of one incoming gRPC call; it
 * supplies the sequence name and signature of that call.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

public class GrpcServerCall {

	private String endpoint;
	private String requestType;
	private String status;
	private boolean isDtHeaderPresent;

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String type) {
		this.requestType = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String statuscode) {
		this.status = statuscode;
	}

	public boolean isDtHeaderPresent() {
		return isDtHeaderPresent;
	}

	public void setDtHeaderPresent(boolean isDtHeaderPresent) {
		this.isDtHeaderPresent = isDtHeaderPresent;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		// Null is ignored, so an endpoint that was already set is kept.
		if (endpoint != null) {
			this.endpoint = endpoint;
		}
	}

	@Override
	public String toString() {
		// E.g. status OK and type UNARY give "OK - UNARY - pkg.Svc/Call"; an unset endpoint prints
		// as null.
		StringBuilder sb = new StringBuilder();
		sb.append(status != null ? status + " - " : "");
		sb.append(requestType != null ? requestType + " - " : "");
		sb.append(endpoint);
		return sb.toString();
	}
}
