/*
 * Holds vote totals per department or region code, filled from MongoDB aggregation results. The
 * constructor reads the five counters, plus births when type is 1, into one static map shared by
 * every Stats instance, so department and region figures live in the same map keyed by code.
 * setMapVoix then attaches per-party vote counts to entries already present. getStatsVotes reads
 * that map and clearMapStatsVotes empties it.
 */
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashMap;

public class Stats {

    private static HashMap<String, StatsVotes> mapStatsVotes = new HashMap<String, StatsVotes>();

    /**
     * Type 0 stores five counters, type 1 also reads nbrNais, and any other type stores nothing.
     * Each _id must be a String and each sum an Integer, or the casts throw.
     */
    public Stats(AggregationOutput output, int type) {
        for (DBObject result : output.results()) {
            String id = (String) result.get("_id");
            int inscrits = (Integer) result.get("ins");
            int abstentions = (Integer) result.get("abs");
            int votants = (Integer) result.get("vot");
            int blancs = (Integer) result.get("blc");
            int nuls = (Integer) result.get("nul");
            if(type == 0)
                mapStatsVotes.put(id, new StatsVotes(inscrits, abstentions, votants, blancs, nuls));
            else if(type == 1)
            {
                int nbrNais = (Integer) result.get("nbrNais");
                mapStatsVotes.put(id, new StatsVotes(inscrits, abstentions, votants, blancs, nuls, nbrNais));
            }
        }
    }

    public static void clearMapStatsVotes()
    {
        mapStatsVotes.clear();
    }
    public void setMapVoix(AggregationOutput output)
    {
        for (DBObject result : output.results()) {
            String id = (String) result.get("_id");

            // An id absent from the constructor's pass gives null here, and the next call throws
            // NullPointerException; the put afterwards stores the same object again.
            StatsVotes statsVotes = mapStatsVotes.get(id);
            BasicDBList listeVoix = (BasicDBList)result.get("liste");
            statsVotes.setMapVoix(listeVoix);

            mapStatsVotes.put(id, statsVotes);
        }
    }
    /**
     * Inner class, so instances are created only through a Stats object; nbrNais stays 0 when the
     * five-argument constructor is used.
     */
    public class StatsVotes {
        private int inscrits, abstentions, votants, blancs, nuls, nbrNais;
        private HashMap<String, Integer> mapVoix = new HashMap<String, Integer>();

        public StatsVotes(int inscrits, int abstentions, int votants, int blancs, int nuls) {
            this.inscrits = inscrits;
            this.abstentions = abstentions;
            this.votants = votants;
            this.blancs = blancs;
            this.nuls = nuls;
        }

        public StatsVotes(int inscrits, int abstentions, int votants, int blancs, int nuls, int nbrNais) {
            this(inscrits, abstentions, votants, blancs, nuls);
            this.nbrNais = nbrNais;
        }

        /**
         * Adds to any existing entries; a party name seen twice keeps the later count.
         */
        public void setMapVoix(BasicDBList listeVoix) {
            for (Object object : listeVoix) {
                BasicDBObject obj = (BasicDBObject) object;
                String nomP = obj.getString("nomP");
                Integer nbrV = obj.getInt("nbrV");
                mapVoix.put(nomP, nbrV);
            }
        }

        public int getInscrits() {
            return inscrits;
        }

        public int getAbstentions() {
            return abstentions;
        }

        public int getVotants() {
            return votants;
        }

        public int getBlancs() {
            return blancs;
        }

        public int getNuls() {
            return nuls;
        }

        public int getNbrNais() {
            return nbrNais;
        }

        public HashMap<String, Integer> getMapVoix() {
            return mapVoix;
        }

    }


    public StatsVotes getStatsVotes(String id)
    {
        return mapStatsVotes.get(id);
    }
}
