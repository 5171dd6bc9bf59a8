package com.obvoto.magicporting.manager;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public class JCIFSEngine implements NTLMEngine {

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		throw new NTLMEngineException("TODO");
	}

	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
		throw new NTLMEngineException("TODO");
	}
}
