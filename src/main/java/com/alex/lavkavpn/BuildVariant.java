/*
 * Build flags: this build is managed, so PLAY is false.
 */
package com.alex.lavkavpn;

final class BuildVariant {
    static final boolean MANAGED = true;
    static final boolean PLAY = !MANAGED;
}
