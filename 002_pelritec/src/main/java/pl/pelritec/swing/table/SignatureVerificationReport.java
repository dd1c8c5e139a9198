/*
 * Gathers one SingleVerificationStatus per checked certificate. toString joins their texts, each
 * followed by a blank line, and isAllOk reports whether every status succeeded.
 */
package pl.pelritec.swing.table;

import java.util.ArrayList;
import java.util.List;

public class SignatureVerificationReport {

	private List<SingleVerificationStatus> statuses = new ArrayList<SingleVerificationStatus>();
	
	public SignatureVerificationReport() {
	}
	
	public SignatureVerificationReport(List<SingleVerificationStatus> statuses) {
		// Keeps the given list itself, so later addStatus calls append to the caller's list.
		this.statuses = statuses;
	}
	
	public void addStatus(SingleVerificationStatus status) {
		statuses.add(status);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SingleVerificationStatus status : statuses) {
			sb.append(status.toString()).append("\n\n");
		}
		return sb.toString();
	}

	public List<SingleVerificationStatus> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<SingleVerificationStatus> statuses) {
		this.statuses = statuses;
	}
	
	public boolean isAllOk() {
		// An empty report counts as not OK.
		if (statuses.size() <= 0) return false;
		
		boolean allOk = true;
		for (SingleVerificationStatus status : statuses) {
			if (status.isVerifiedSuccessfully() != true) {
				allOk = false;
				break;
			}
		}
		return allOk;
	}

}
