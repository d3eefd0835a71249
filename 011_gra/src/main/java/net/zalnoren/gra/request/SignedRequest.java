/*
 * Abstract base in this package that extends net.zalnoren.SignedRequest without adding members.
 */
package net.zalnoren.gra.request;

public abstract class SignedRequest extends net.zalnoren.SignedRequest {

}
