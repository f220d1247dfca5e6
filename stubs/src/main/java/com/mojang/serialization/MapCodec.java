// Stand-in for DataFixerUpper (not the real library): the codec type blocks declare; nothing is serialised through it here.
package com.mojang.serialization;

public abstract class MapCodec<A> {}
