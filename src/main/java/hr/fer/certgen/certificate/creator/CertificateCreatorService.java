/*
 * Certificate creators build certificates through a broker, report each result to a callback and
 * expose their own chain.
 */
package hr.fer.certgen.certificate.creator;

import hr.fer.certgen.certificate.broker.in2.CertificateBroker;

import java.security.cert.Certificate;
import java.util.Optional;
import java.util.function.Consumer;

public interface CertificateCreatorService {
	
	void create(CertificateBroker broker, Consumer<Optional<Certificate>> onCreate);
	
	Certificate[] getChain();

	static Certificate[] combine(Certificate[] chainWithParent, Certificate cert) {

		Certificate[] chain = new Certificate[chainWithParent.length + 1];

		// The parent chain is copied from index 1 so cert comes first: a 2-entry chain gives 3
		// entries, leaf first.
		System.arraycopy(chainWithParent, 0, chain, 1, chainWithParent.length);
		
		chain[0] = cert;
		
		return chain;
	}
}
