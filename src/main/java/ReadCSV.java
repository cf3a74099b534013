/*
 * Loads the two ';'-separated files into MongoDB. lire turns each line after the header into a
 * field array, and parseCommune stores one "communes" document per row. parseDepartement runs
 * Departement.calculStats once, then builds, updates and inserts a Departement for each row.
 */
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the two CSV files given to Main: UTF-8, fields separated by ';', a header line skipped.
 */
public class ReadCSV {

    /**
     * One row per commune: departement code, name, inscrits, abstentions, votants, blancs, nuls,
     * then pairs of list name and votes. Each row becomes a document of "communes".
     */
    public void parseCommune(String chemin)
    {
        for(String[] tabParser : lire(chemin))
        {
            BasicDBObject document = new BasicDBObject();
            document.append("idD", tabParser[0]);
            document.append("nomC", tabParser[1]);
            // Integer.parseInt throws NumberFormatException on a non-numeric count, which ends the
            // import with the earlier rows already inserted.
            document.append("ins", Integer.parseInt(tabParser[2]));
            document.append("abs", Integer.parseInt(tabParser[3]));
            document.append("vot", Integer.parseInt(tabParser[4]));
            document.append("blc", Integer.parseInt(tabParser[5]));
            document.append("nul", Integer.parseInt(tabParser[6]));

            BasicDBList listeVoix = new BasicDBList();
            // Fields from index 7 are read in pairs, and a last field with no partner is dropped:
            // a row of 12 fields gives the pairs 7-8 and 9-10, and index 11 is skipped.
            for(int i = 7; i + 1 < tabParser.length; i += 2)
                listeVoix.add(new BasicDBObject("nomP", tabParser[i]).append("nbrV", Integer.parseInt(tabParser[i + 1])));
            document.append("liste", listeVoix);

            MongoUtils.getDB().getCollection("communes").insert(document);
        }
    }

    /**
     * One row per departement: region code, departement code, name. The communes must be loaded
     * first, since the vote totals are summed from them.
     */
    public void parseDepartement(String chemin)
    {
        Departement.calculStats();

        for(String[] tabParser : lire(chemin))
        {
            Departement d = new Departement(tabParser);
            d.majImmigration();
            d.majNaissance();
            d.majRevenu();
            d.majChomage();
            d.insert();
        }
    }

    /**
     * The rows after the header, split on ';'. A file that can't be read gives no rows.
     */
    private List<String[]> lire(String chemin)
    {
        List<String[]> lignes = new ArrayList<String[]>();
        try{
            List<String> contenu = Files.readAllLines(Paths.get(chemin), StandardCharsets.UTF_8);
            // Starting at 1 skips the header. String.split drops trailing empty fields, so a row
            // whose last counts are empty has fewer entries, and the parsers' fixed indexes can
            // throw ArrayIndexOutOfBoundsException.
            for(int i = 1; i < contenu.size(); i++)
                lignes.add(contenu.get(i).split(";"));
        }catch(IOException e)
        {
            // The error is only printed, so an unreadable file yields an empty list and nothing is
            // inserted.
            e.printStackTrace();
        }
        return lignes;
    }
}
