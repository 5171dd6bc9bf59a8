/*
 * Gives HttpClient's auth framework a new NTLMScheme backed by a new JCIFSEngine on every
 * newInstance call; the params are ignored.
 */
package com.obvoto.magicporting.util;

import com.obvoto.magicporting.manager.JCIFSEngine;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
	public NTLMSchemeFactory() {
		super();
	}

	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
	}
}
