/*
 * Declares an empty public class with no fields or methods.
 */
package hu.gardaria.inf.openglviewer.model;

public class Pyramid 
{
}
