// Stand-in for Brigadier (not the real library): a kind of command failure.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {}
