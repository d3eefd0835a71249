/*
 * Empty type whose instance is needed to call RefreshQueue's constructor.
 */
package com.ixtero.forms.engine.retrieval.datasource;

class AccessMarker {
}
