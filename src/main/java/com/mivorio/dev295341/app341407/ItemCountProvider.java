/*
 * Lets a caller ask an object how many items it currently holds.
 */
package com.mivorio.dev295341.app341407;

public interface ItemCountProvider
{

    public abstract int getCount();
}
