package pl.pelritec.procertum.xades.impl.dom.properties;

import iaik.xml.crypto.xades.impl.dom.properties.XAdESTypes;

import java.util.Date;

/**
 * Właściwość XAdES SigningTime zapisująca czas złożenia podpisu w strefie UTC (z oznaczeniem "Z"),
 * z dokładnością do sekundy.
 */
public class SigningTimeUTC extends XAdESTypes.SigningTimeImpl {

	public SigningTimeUTC(Date signingTime) {
		super(signingTime);
	}
}
