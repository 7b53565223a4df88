/*
 * Holds fixed lookup tables for a rail network as public static collections: ordered stop lists
 * for metro lines, a map that groups those lists by line and terminus, a table of coordinates for
 * some metro stops, and ordered station lists for train lines. The metro stop lists are built
 * first, and metroDoPorto then stores references to those same list objects, so a change made
 * through either path shows up through the other. Static fields are initialized in textual order,
 * so every lineX field must stay declared above metroDoPorto; moved below it, the map would hold
 * null. The file has no methods, and none of these fields is final or read-only, so any writer
 * changes what every reader sees.
 */
package belnolor.belnolor.utils;

import java.util.ArrayList;
import java.util.HashMap;

import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * There are only static fields and no methods or constructor logic. The first access to any field
 * triggers class initialization, which builds every table below in one pass, including about one
 * hundred and seventy small HashMaps. Each double-brace literal is an anonymous subclass of
 * ArrayList or HashMap, filled by its instance initializer. In this static context, none of them
 * captures an enclosing instance.
 */
public class LineStopsConstants {

    /**
     * Metro line A
     */
    public static ArrayList lineA = new ArrayList<HashMap<String, String>>() {{
        // Each element is a HashMap with exactly two keys, "name" and "zone", both String. The
        // field is a raw ArrayList, so get returns Object and callers must cast to HashMap<String,
        // String> themselves, with no compile-time check. List order is stop order, from Mercado
        // at index 0 to Estádio do Dragão at index 22, for 23 entries in total. For example,
        // ((HashMap) lineA.get(0)).get("zone") yields "C3".
        add(new HashMap<String, String>() {{
            put("name", "Mercado");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Brito Capelo");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Matosinhos Sul");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Câmara de Matosinhos");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Parque de Real");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Hospital Pedro Hispano");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Mar");
            put("zone", "C3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Vasco da Gama");
            put("zone", "C3");
        }});
        // The zone value changes along the list: indices 0 to 7 are "C3", 8 to 11 are "C2", and 12
        // to 22 are "C1". Vasco da Gama at index 7 is the last "C3" entry and Senhora da Hora at
        // index 8 is the first "C2" entry.
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Dragão");
            put("zone", "C1");
        }});
    }};

    /**
     * Metro line B
     */
    public static ArrayList lineB = new ArrayList<HashMap<String, String>>() {{
        // There are 37 entries, from Póvoa de Varzim at index 0 to Estádio do Dragão at index 36.
        // The zone runs are "N3" for 6 entries, "N2" for 5, "N10" for 8, "C5" for 3, "C2" for 4
        // and "C1" for 11, which adds up to 37.
        add(new HashMap<String, String>() {{
            put("name", "Póvoa de Varzim");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "São Brás");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Portas Fronhas");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Alto de Pega");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Vila do Conde");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Santa Clara");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Azurara");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Árvore");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Varziela");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Espaço Natureza");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Mindelo");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "VC Fashion Outlet Modivas");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Modivas Centro");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Modivas Sul");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Vilar Pinheiro");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lidador");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Pedras Rubras");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Verdes");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Crestins");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Esposade");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Custóias");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Fonte do Cuco");
            put("zone", "C5");
        }});
        // From Senhora da Hora on, the 15 name and zone pairs are the same as the last 15 of
        // lineA, lineBExpress and lineE, and the same as the first 15 of lineF. Each list builds
        // its own HashMap instances, so the entries are equal in content but are separate objects.
        // Editing an entry in one list leaves the other lists unchanged.
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Dragão");
            put("zone", "C1");
        }});
    }};

    /**
     * Metro line B Express
     */
    public static ArrayList lineBExpress = new ArrayList<HashMap<String, String>>() {{
        // There are 22 entries, each a name and zone pair that also appears in lineB, in the same
        // relative order. From Póvoa de Varzim to Pedras Rubras it keeps only 7 of lineB's first
        // 17 stops, then continues with the same 15 stops lineB ends with.
        add(new HashMap<String, String>() {{
            put("name", "Póvoa de Varzim");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Portas Fronhas");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Vila do Conde");
            put("zone", "N3");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Varziela");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Mindelo");
            put("zone", "N2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "VC Fashion Outlet Modivas");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Pedras Rubras");
            put("zone", "N10");
        }});
        // This entry follows Pedras Rubras directly, so Verdes, Crestins, Esposade, Custóias and
        // Fonte do Cuco, which sit between them in lineB, do not appear here. A position found by
        // index in this list therefore does not match the same stop's index in lineB; Senhora da
        // Hora is index 7 here and index 22 there.
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Dragão");
            put("zone", "C1");
        }});
    }};

    /**
     * Metro line C
     */
    public static ArrayList lineC = new ArrayList<HashMap<String, String>>() {{
        // There are 25 entries, from Ismai at index 0 to Campanhã at index 24. Unlike lineA, lineB
        // and lineE, the list ends at Campanhã and has no Estádio do Dragão entry. That matches
        // the "Campanha" key used for this list in metroDoPorto.
        add(new HashMap<String, String>() {{
            put("name", "Ismai");
            put("zone", "N11");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Castêlo da Maia");
            put("zone", "N11");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Mandim");
            put("zone", "N11");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Zona Industrial");
            put("zone", "N11");
        }});
        // The zone changes from "N11" to "C5" here, then to "C2" at Senhora da Hora and to "C1" at
        // Francos. Fonte do Cuco is the one "C5" stop this list shares with lineB and lineE.
        add(new HashMap<String, String>() {{
            put("name", "Fórum Maia");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Parque da Maia");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Custió");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Araújo");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Pias");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Cândido dos Reis");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Fonte do Cuco");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
    }};

    /**
     * Metro line D
     */
    public static ArrayList lineD = new ArrayList<HashMap<String, String>>() {{
        // There are 16 entries, from Hospital São João at index 0 to Santo Ovídio at index 15.
        // Trindade is the only stop name this list shares with the A, B, C, E and F lists. Its
        // zone runs are "C6" for 3 entries, "C1" for 7 and "S8" for 6.
        add(new HashMap<String, String>() {{
            put("name", "Hospital São João");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "IPO");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Pólo Universitário");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Salgueiros");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Combatentes");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Marquês");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Faria Guimarães");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Aliados");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "São Bento");
            put("zone", "C1");
        }});
        // From Jardim do Morro to the end, every zone is "S8". metroStopsLocation has coordinates
        // only up to this stop, so a coordinate lookup for any of the five stops after it returns
        // null.
        add(new HashMap<String, String>() {{
            put("name", "Jardim do Morro");
            put("zone", "S8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "General Torres");
            put("zone", "S8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Câmara de Gaia");
            put("zone", "S8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "João de Deus");
            put("zone", "S8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Dom João II");
            put("zone", "S8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Santo Ovídio");
            put("zone", "S8");
        }});
    }};

    /**
     * There are 22 entries, from Aeroporto at index 0 to Estádio do Dragão at index 21. From
     * Verdes at index 2 onward, the 20 name and zone pairs equal the last 20 entries of lineB,
     * starting at its index 17.
     */
    public static ArrayList lineE = new ArrayList<HashMap<String, String>>() {{
        add(new HashMap<String, String>() {{
            put("name", "Aeroporto");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Botica");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Verdes");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Crestins");
            put("zone", "N10");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Esposade");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Custóias");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Fonte do Cuco");
            put("zone", "C5");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Dragão");
            put("zone", "C1");
        }});
    }};

    /**
     * There are 25 entries, starting at Senhora da Hora rather than at an outer end. The first 15
     * entries are the shared central run that ends at Estádio do Dragão, and the list then
     * continues outward to Fânzeres at index 24. The zones run "C2", "C1", "C6", "C9" and "C8", in
     * that order.
     */
    public static ArrayList lineF = new ArrayList<HashMap<String, String>>() {{
        add(new HashMap<String, String>() {{
            put("name", "Senhora da Hora");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Sete Bicas");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Viso");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Ramalde");
            put("zone", "C2");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }}); add(new HashMap<String, String>() {{
            put("name", "Casa da Música");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carolina Michaelis");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Lapa");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Trindade");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Bolhão");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "24 de Agosto");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Francos");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Heroísmo");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campanhã");
            put("zone", "C1");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Estádio do Dragão");
            put("zone", "C1");
        }});
        // From here to the end, the stops appear in no other line list in this class. Contumil and
        // Rio Tinto are also station names in cpLines, spelled exactly the same, so a plain
        // String.equals on the name links the two tables for those stops.
        add(new HashMap<String, String>() {{
            put("name", "Contumil");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Nasoni");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Nau Vitória");
            put("zone", "C6");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Levada");
            put("zone", "C9");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Rio Tinto");
            put("zone", "C9");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Campaínha");
            put("zone", "C9");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Baguim");
            put("zone", "C9");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Carreira");
            put("zone", "C9");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Venda Nova");
            put("zone", "C8");
        }});
        add(new HashMap<String, String>() {{
            put("name", "Fânzeres");
            put("zone", "C8");
        }});
    }};

    /**
     * Metro lines
     * A - B - C - D - E - F
     */
    public static HashMap<String, HashMap> metroDoPorto = new HashMap<String, HashMap>() {{
        // The outer key is the line label and the value is a raw HashMap with one entry, mapping a
        // terminus label to the same list object held by the matching lineX field. A lookup takes
        // two gets, for example metroDoPorto.get("A").get("Estadio do Dragao") returns lineA.
        // Every inner key is the name of its list's last stop written without accents, so it does
        // not equal that stop's "name" value. For example, "Campanha".equals("Campanhã") is false,
        // so a terminus key cannot be found by comparing it with stop names.
        put("A", new HashMap<String, ArrayList>() {{
            put("Estadio do Dragao", lineA);
        }});
        put("B", new HashMap<String, ArrayList>() {{
            put("Estadio do Dragao", lineB);
        }});
        // The key is lowercase with a space, "B expresso", and it differs from the field name
        // lineBExpress. HashMap keys match only by exact String.equals, so "B Expresso" or
        // "BExpress" returns null.
        put("B expresso", new HashMap<String, ArrayList>() {{
            put("Estadio do Dragao", lineBExpress);
        }});
        put("C", new HashMap<String, ArrayList>() {{
            put("Campanha", lineC);
        }});
        // Line D is the only entry whose terminus key is not a stop shared with other lines. Its
        // value, lineD, ends at Santo Ovídio, which the key spells without the accent.
        put("D", new HashMap<String, ArrayList>() {{
            put("Santo Ovidio", lineD);
        }});
        put("E", new HashMap<String, ArrayList>() {{
            put("Estadio do Dragao", lineE);
        }});
        put("F", new HashMap<String, ArrayList>() {{
            put("Fanzeres", lineF);
        }});
    }};


    /**
     * Metro stop locations
     */
    public static ArrayList metroStopsLocation = new ArrayList<HashMap<String, PickLatLng>>() {{
        // The list holds one element, a single HashMap keyed by stop name and valued by a
        // PickLatLng built from two decimal numbers. Keys use the accented spelling of lineD's
        // "name" values, so a name read from lineD can be passed straight to get. For example,
        // ((HashMap) metroStopsLocation.get(0)).get("Aliados") returns the PickLatLng created on
        // that line, and any name not listed returns null. HashMap does not keep insertion order,
        // so iterating the entries does not follow the order written here or the order of lineD.
        add(new HashMap<String, PickLatLng>() {{
            put("Pólo Universitário", new PickLatLng(41.175189,-8.603666));
            put("Hospital São João", new PickLatLng(41.1832607,-8.6022413));
            put("IPO", new PickLatLng(41.1812299,-8.6046043));
            put("Salgueiros", new PickLatLng(41.1696839,-8.5987437));
            put("Combatentes", new PickLatLng(41.1653003,-8.5984647));
            put("Marquês", new PickLatLng(41.1611225, -8.6042717));
            put("Faria Guimarães", new PickLatLng(41.157219, -8.6091399));
            // Entries are keyed by name alone, so this one Trindade coordinate serves every line
            // list that contains a "Trindade" stop, because all six spell it the same way.
            put("Trindade",  new PickLatLng(41.1522772, -8.6092988));
            put("Aliados", new PickLatLng(41.148459, -8.6113092));
            put("São Bento",  new PickLatLng(41.1452264, -8.6109913));
            put("Jardim do Morro", new PickLatLng(41.137639, -8.6086461));
        }});
    }};


    /**
     * CP train lines
     */
    public static HashMap<String, ArrayList> cpLines = new HashMap<String, ArrayList>() {{
        // The key is a line name and the value is a raw ArrayList of plain Strings. Unlike the
        // metro lists, there is no zone and no per-stop map, so get(i) returns the station name
        // itself after a cast. Order runs from Porto São Bento outward, 24 entries here, ending at
        // Guimarães. The keys are not spelled uniformly: "Linha de Guimaraes" has no accent while
        // "Linha de Caíde" has one, so callers must use each key exactly as written. These station
        // names also do not match the metro spellings; "Porto Campanha" is not equal to the metro
        // "Campanhã".
        put("Linha de Guimaraes", new ArrayList<String>() {{
            add("Porto São Bento");
            add("Porto Campanha");
            add("Contumil");
            add("Rio Tinto");
            add("Palmilheira");
            add("Ermesinde");
            add("Travagem");
            add("Leandro");
            add("Sa\u0303o Frutuoso");
            add("Sa\u0303o Roma\u0303o");
            add("Portela");
            add("Trofa");
            add("Lousado");
            add("Santo Tirso");
            add("Canic\u0327os");
            add("Vila das Aves");
            add("Giesteira");
            add("Lordelo");
            add("Cuca");
            add("Pereirinhas");
            add("Vizela");
            add("Nespereira");
            add("Covas");
            add("Guimara\u0303es");
        }});
        // There are 27 entries. The first 13, from Porto São Bento to Lousado, are the same
        // strings in the same order as the start of the Guimaraes list, including the
        // combining-mark forms. The list then goes its own way, from Esmeriz to Braga.
        put("Linha de Braga", new ArrayList<String>() {{
            add("Porto São Bento");
            add("Porto Campanha");
            add("Contumil");
            add("Rio Tinto");
            add("Palmilheira");
            add("Ermesinde");
            add("Travagem");
            add("Leandro");
            add("Sa\u0303o Frutuoso");
            add("Sa\u0303o Roma\u0303o");
            add("Portela");
            add("Trofa");
            add("Lousado");
            add("Esmeriz");
            add("Barrimau");
            add("Famalicão");
            add("Mouquim");
            add("Louro");
            add("Nine");
            add("Couto de Cambeses");
            add("Arentim");
            add("Ruílhe");
            add("Tadim");
            add("Aveleda");
            add("Mazagão");
            add("Ferreiros");
            add("Braga");
        }});
        // There are 13 entries. The first 6, from Porto São Bento to Ermesinde, match the start of
        // the other two longer lists, and the list then branches off through Cabeda to Caíde.
        put("Linha de Caíde", new ArrayList<String>() {{
            add("Porto São Bento");
            add("Porto Campanha");
            add("Contumil");
            add("Rio Tinto");
            add("Palmilheira");
            add("Ermesinde");
            add("Cabeda");
            add("Suzão");
            add("Valongo");
            add("S. Martinho do Campo");
            add("Paredes");
            add("Penafiel");
            add("Caíde");
        }});
        // Only 3 entries are listed, so the index of Aveiro is 2. Any code that treats adjacent
        // entries as consecutive stops sees Porto Campanha followed directly by Aveiro.
        put("Linha de Aveiro", new ArrayList<String>() {{
            add("Porto São Bento");
            add("Porto Campanha");
            add("Aveiro");
        }});
    }};


}
