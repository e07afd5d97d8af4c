/*
 * Holds the details of one outgoing gRPC call: the endpoint given at construction, plus target,
 * request type, status and distributed tracing data that the trackers fill in later.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

public class GrpcClientCall {

	private String target;
	private String requestType;
	private String endpoint;
	private String status;
	private String dtData;
	
	
	public GrpcClientCall(String fullMethodName) {
		endpoint = fullMethodName;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDtData() {
		return dtData;
	}

	/**
	 * True only once a non-null value has been stored from the response header; a missing header
	 * leaves dtData null.
	 */
	public boolean isDTCall() {
		return dtData != null;
	}
	
	public void setDtData(String dtData) {
		this.dtData = dtData;
	}

	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String toString() {
		// Null parts are skipped, e.g. status OK, type UNARY and target host:443 give "GRPC - OK -
		// UNARY - host:443 - pkg.Svc/Call".
		StringBuilder sb = new StringBuilder();
		sb.append("GRPC - ");
		sb.append(status != null ? status+" - " : "");
		sb.append(requestType != null ? requestType+" - " : "");
		sb.append(target != null ? target+" - " : "");
		sb.append(endpoint);
		return sb.toString();
	}
	
	

}
