// Stand-in for a commercial expression parser.
package com.singularsys.jep;

public class Jep
{
}
