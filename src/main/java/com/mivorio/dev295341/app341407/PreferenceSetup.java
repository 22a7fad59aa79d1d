/*
 * Package-private class with no fields, methods or behaviour.
 */
package com.mivorio.dev295341.app341407;

final class PreferenceSetup
{
}
