/*
 * The vehicle kinds that Mezzi.daSimbolo returns for recognised APRS symbols.
 */
package com.lorlalio.ijvdisplay.dati

enum class Mezzo { AUTO, CAMION, BUS, MOTO, BARCA, VELA, AEREO, ELICOTTERO, TRENO, AMBULANZA, POMPIERI }
