/*
 * Stand-in for the phone's JSR-179 Location API and GPS (no registry serves it). The stand-in has
 * one GPS, so there are no criteria to choose by.
 */
package javax.microedition.location;

public class Criteria {
}
