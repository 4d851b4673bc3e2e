/*
 * Names the car link type, Bluetooth, Android Auto or USB, that each CarLinkEvent carries as its
 * kind.
 */
package com.cysator.core

enum class CarLinkKind { BLUETOOTH, ANDROID_AUTO, USB }
