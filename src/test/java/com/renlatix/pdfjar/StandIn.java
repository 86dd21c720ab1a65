package com.renlatix.pdfjar;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/* What the tests share: a person's key and certificate */
public class StandIn {

	static final long DAY = 86400000L;

	/* a person's key pair and its Base64 DER certificate, valid between the days given from now */
	static Object[] person(String name, String idCard, int fromDay, int toDay) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name dn = new X500Name("CN=" + name + ",SERIALNUMBER=" + idCard);
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now + fromDay * DAY),
				new Date(now + toDay * DAY), dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		return new Object[] { kp, Base64.getEncoder().encodeToString(der) };
	}

	/* SHA256withRSA signature of the UTF-8 bytes of data, Base64 */
	static String sign(Object[] person, String data) throws Exception {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign((PrivateKey) ((KeyPair) person[0]).getPrivate());
		sig.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(sig.sign());
	}
}
