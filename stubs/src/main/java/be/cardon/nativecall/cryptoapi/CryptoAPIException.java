// Stand-in for the error type of the Windows CryptoAPI bridge, which no registry serves.
package be.cardon.nativecall.cryptoapi;

public class CryptoAPIException extends Exception {
	private static final long serialVersionUID = 1L;
}
