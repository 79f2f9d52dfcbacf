package com.galmero.cattery;

/**
 * Empty holder; it declares no fields for other code to reference.
 */
public final class R$xml {
}
