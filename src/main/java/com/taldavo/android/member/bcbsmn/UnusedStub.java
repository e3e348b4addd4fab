/*
 * A final class whose private constructor means no instance can be created.
 */
package com.taldavo.android.member.bcbsmn;

public final class UnusedStub
{

    private UnusedStub()
    {
    }
}
