/*
 * Issues and checks short-lived RS256-signed JWTs that carry a user id as subject, using an RSA
 * key pair generated fresh in the constructor. Since the key pair lives only in this instance,
 * tokens verify only against the same instance that created them.
 */
package lish.tango;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;

public class TangoAuthentication {
	public static final String CLAIM_MANDANT = "mandant";
	
	private final RSAKey rsaJWK;
	private final RSAKey rsaPublicJWK;
	
	public TangoAuthentication() {
		try {
			// @formatter:off
			rsaJWK = new RSAKeyGenerator(2048)
					.keyID("123456")
					.generate();
			// @formatter:on
			rsaPublicJWK = rsaJWK.toPublicJWK();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	public String createJwt(int userId) {
		try {
			JWSSigner signer = new RSASSASigner(rsaJWK);
			// @formatter:off
			JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
			    .subject(Integer.toString(userId))
			    .issuer("lisheane")
			    .expirationTime(new Date(new Date().getTime() + 1 * 60 * 1000))
			    .build();
			// @formatter:on
			SignedJWT signedJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(rsaJWK.getKeyID()).build(), claimsSet);
			signedJWT.sign(signer);
			return signedJWT.serialize();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}

	}

	public Integer verifyJwt(String jwtString) {
		try {
			SignedJWT jwt = SignedJWT.parse(jwtString);
			JWSVerifier verifier = new RSASSAVerifier(rsaPublicJWK);
			if (jwt.verify(verifier)) {
				JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
				Date expirationTime = claimsSet.getExpirationTime();
				// A token without an expiry, or checked at or after its expiry instant, yields
				// null just like a bad signature.
				if (expirationTime == null || !new Date().before(expirationTime)) {
					return null;
				}
				return Integer.parseInt(claimsSet.getSubject());
			} else {
				return null;
			}
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}
	
	public Integer getMandant(String jwtString) {
		try {
			SignedJWT jwt = SignedJWT.parse(jwtString);
			JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
			// A missing claim becomes the text "null" after concatenation, so parseInt fails and
			// the exception is rethrown wrapped in RuntimeException.
			return Integer.parseInt("" + claimsSet.getClaim(CLAIM_MANDANT));
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

}
