package com.ixtero.forms.api;

/** XML content that is an XHTML page rendered from a form. */
public interface XHTMLContent extends XMLContent {
}
