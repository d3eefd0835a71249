package com.ixtero.forms.engine.submission.transports;

/**
 * Package-level token type taken by the NullTransportConnection constructor.
 */
/*package*/ class ConstructorAccessToken
{
}
