/*
 * Declares no members; all of its behaviour comes from HostActivity.
 */
package app.rennera.rennera;

import host.HostActivity;

public final class MainActivity extends HostActivity {
}
