// Stand-in for the maker's repackaged copy of an old commons-csv.
package za.org.apache.commons.csv;

public class CSVPrinter
{
}
