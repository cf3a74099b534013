public class Main {
    //Chemins des fichiers vers les base de donnees csv
    //args[0] : base des communes
    //args[1] : base des departements
    public static void main(String[] args) {
        // Region totals are summed from "departements", so regions are built after both CSV files.
        MongoUtils.connect();
        ReadCSV obj = new ReadCSV();
        obj.parseCommune(args[0]);
        obj.parseDepartement(args[1]);
        Region.createRegions();

        for(Region r : Region.getRegions())
        {
            r.majImmigration();
            r.majRevenu();
            r.insert();
        }

            MongoUtils.close();
    }
}
