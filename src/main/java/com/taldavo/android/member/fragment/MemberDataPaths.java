package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.member.Dependent;

/**
 * The REST path of a piece of health data of the member, or of one of the member's dependents.
 */
final class MemberDataPaths {

	private static final String MEMBER_PATH = "/restws/mem/entities/member/";
	private static final String DEPENDENTS_PATH = "/restws/mem/entities/dependents/";

	private MemberDataPaths() {
	}

	static String of( Dependent dependent, String resource ) {
		return of( dependent == null ? null : dependent.getId().getEncryptedId(), resource );
	}

	/**
	 * @param dependentId the encrypted id of the dependent, or null for the member
	 */
	static String of( String dependentId, String resource ) {
		return dependentId == null ? MEMBER_PATH + resource : DEPENDENTS_PATH + dependentId + "/" + resource;
	}
}
