/*
 * Stand-in for the PKI signing service's client (WSBInterface). The real client talks to a
 * signing server at url:port; this one signs in-process: each app gets its own RSA key and a
 * self-signed certificate (CN = the app's name), made the first time it signs and kept while
 * the JVM runs. BouncyCastle makes the PKCS#7 and the certificate.
 */
package com.renlatix;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class WSBInterface {

	private static final Map<String, Object[]> APP_KEYS = new ConcurrentHashMap<String, Object[]>();

	private final String app;
	private long lastErrorCode = 0;
	private String lastErrorString = "";

	public WSBInterface(String url, int port, String app) {
		this.app = app;
	}

	/* PKCS#7 SignedData of data, with the data and the signer's certificate inside, Base64 */
	public String SOF_SignDataByP7(byte[] data, boolean base64) {
		if (app == null || app.length() == 0) {
			return fail(0x0B000101L, "no signing key for an empty app name");
		}
		try {
			Object[] keyCert = APP_KEYS.computeIfAbsent(app, WSBInterface::newKeyCert);
			KeyPair kp = (KeyPair) keyCert[0];
			X509Certificate cert = (X509Certificate) keyCert[1];
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			byte[] p7 = gen.generate(new CMSProcessableByteArray(data), true).getEncoded();
			return Base64.getEncoder().encodeToString(p7);
		} catch (Exception e) {
			return fail(0x0B000102L, "sign failed: " + e.getMessage());
		}
	}

	/* SHA256withRSA check of sign (Base64) over data with the public key of cert (Base64 DER) */
	public boolean SOF_VerifySignedData(byte[] data, String cert, String sign) {
		try {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(toCert(cert).getPublicKey());
			sig.update(data);
			if (sig.verify(Base64.getDecoder().decode(sign))) {
				return true;
			}
			fail(0x0B000201L, "signature does not match the data");
		} catch (Exception e) {
			fail(0x0B000202L, "verify failed: " + e.getMessage());
		}
		return false;
	}

	/* true while the certificate is within its dates */
	public boolean SOF_ValidateCert(String cert) {
		try {
			toCert(cert).checkValidity();
			return true;
		} catch (Exception e) {
			fail(0x0B000301L, "certificate not valid: " + e.getMessage());
			return false;
		}
	}

	/* 23: the subject's CN, 54: the subject's SERIALNUMBER, other types: the subject's DN */
	public String SOF_GetCertInfo(String cert, int type) {
		try {
			X500Name subject = new JcaX509CertificateHolder(toCert(cert)).getSubject();
			if (type == 23) {
				return rdn(subject, BCStyle.CN);
			}
			if (type == 54) {
				return rdn(subject, BCStyle.SERIALNUMBER);
			}
			return subject.toString();
		} catch (Exception e) {
			return fail(0x0B000401L, "bad certificate: " + e.getMessage());
		}
	}

	public long SOF_GetLastErrorCode() {
		return lastErrorCode;
	}

	public String SOF_GetLastErrorString() {
		return lastErrorString;
	}

	private String fail(long code, String message) {
		lastErrorCode = code;
		lastErrorString = message;
		return null;
	}

	private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	private static X509Certificate toCert(String cert) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
	}

	private static Object[] newKeyCert(String app) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			X500Name dn = new X500Name("CN=" + app);
			long now = System.currentTimeMillis();
			X509CertificateHolder holder = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 86400000L),
					new Date(now + 3650L * 86400000L), dn, kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
			return new Object[] { kp, new JcaX509CertificateConverter().getCertificate(holder) };
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
