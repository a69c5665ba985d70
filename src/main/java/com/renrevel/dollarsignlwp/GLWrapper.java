/*
 * Declares a hook that takes a GL interface and returns one to use in its place.
 */
package com.renrevel.dollarsignlwp;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
    GL wrap(GL gl);
}
