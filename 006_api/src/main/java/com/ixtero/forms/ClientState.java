package com.ixtero.forms;

import java.io.Serializable;

/**
 * The state a forms client keeps in its session; handed, opaque, to the login
 * of the client's user.
 */
public class ClientState implements Serializable {
}
