// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
