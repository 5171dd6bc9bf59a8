package com.obvoto.magicporting.manager;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for the SharePoint upload, built by jcifs: the Type 1 negotiation, then the Type 3
 * answer to the server's Type 2 challenge.
 */
public class JCIFSEngine implements NTLMEngine {
	private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NtlmFlags.NTLMSSP_REQUEST_TARGET;

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
		return Base64.encode(type1Message.toByteArray());
	}

	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
		Type2Message type2Message;
		try {
			type2Message = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// The answer keeps the server's flags except the target type ones.
		int type3Flags = type2Message.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		// A password that could not be decrypted arrives as null; jcifs needs a string.
		Type3Message type3Message = new Type3Message(type2Message, password == null ? "" : password, domain, username, workstation, type3Flags);
		return Base64.encode(type3Message.toByteArray());
	}
}
