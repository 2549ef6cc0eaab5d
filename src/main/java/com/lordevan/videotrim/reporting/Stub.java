/*
 * Empty final class; Bootstrap.start adds one instance of it to its handler list.
 */
package com.lordevan.videotrim.reporting;

public final class Stub {
}
