/*
 * Holds the layout and entry tables of several meters and turns them into MultimeterSetup objects.
 * The tables sit in one JavaScript-like literal, setupMG, which uses single quotes, unquoted
 * mixed-case keys and // comments. On first use, the static factory MultimeterSetup(MG) rewrites
 * that literal into strict JSON, binds it with Jackson into an MGlist map keyed by meter name, and
 * caches the map in messgeraeteListe. Each lookup then derives Zarg0 and ZargMax from three stored
 * points before returning the cached instance. MB is one entry, and the arrays MBplus, MBminus,
 * MBwechsel and MBextra hold these entries per meter.
 */
package at.letto.plugins.multimeter;

import at.letto.tools.JSON;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is one meter entry of setupMG after binding. All instance fields are public and
 * also get Lombok accessors, toString, and a no-arg plus an all-args constructor. The all-args
 * constructor takes the instance fields in declaration order, so reordering or adding fields
 * changes its signature. Fields an entry leaves out keep their initial values; for example, the
 * empty 'EPM8705':{ } yields Manz 1, Manz2 1, Moffset 0, skala false and null arrays.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MultimeterSetup {
    /**
     * Source table for every meter, keyed by quoted name. As written it is not valid JSON and is
     * read only through the normalisation in the factory methods. Inside a meter, MBplus, MBminus
     * and MBwechsel follow the same group order, MBminus carries negated MB values, and OFF
     * entries with Zmax 0 and CM 'N' sit between groups. For UNIGOR each of the three arrays has
     * 36 entries, equal to its Manz. The field is public and not final, but edits after the first
     * successful parse have no effect because the parsed map is cached.
     */
    public static String setupMG = "{\n" +
            "            'UNIGOR': {\n" +
            "                MSx:332, MSy: 710, MSr:130, Moffset:0,\n" +
            "                Manz:36, ZMx:340, ZMy:467,\n" +
            "                Zl:430,  Zlmin:100, Z0x:78, Z0y: 131, ZMaxx:590, ZMaxy:126, Manz2Max:0, skala:true,\n" +
            "                color1:'#648296', color2:'black', color3:'white',\n" +
            "                MBplus: [\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                // Spannungen\n" +
            "                {Skala:'LINEAR', MB:1000, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:100, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:10, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.0316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.01, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.00316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.001, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                // Widerstände\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                //Ströme\n" +
            "                {Skala:'LINEAR', MB:1e-6, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-6, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-5, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-5, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-4, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'DC', CM:'I'}\n" +
            "            ], MBminus: [\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                // Spannungen\n" +
            "                {Skala:'LINEAR', MB:-1000, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-100, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-31.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-10, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-3.16, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-0.1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.0316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-0.01, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.00316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:-0.001, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                // Widerstände\n" +
            "                {Skala:'OHMSCH', MB:1e5, Zmax:0.99, mw:'DC', CM:'R'},{Skala:'OHMSCH', MB:1e4, Zmax:0.99, mw:'DC', CM:'R'},{Skala:'OHMSCH', MB:1e3, Zmax:0.99, mw:'DC', CM:'R'},\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                {Skala:'OHMSCH', MB:100, Zmax:0.99, mw:'DC', CM:'R'},{Skala:'OHMSCH', MB:10, Zmax:0.99, mw:'DC', CM:'R'},{Skala:'OHMSCH', MB:1, Zmax:0.99, mw:'DC', CM:'R'},\n" +
            "                //Ströme\n" +
            "                {Skala:'LINEAR', MB:-1e-6, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-6, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1e-5, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-5, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-4, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1e-2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1e-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16, Zmax:1, mw:'DC', CM:'I'}\n" +
            "            ], MBwechsel : [\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                // Spannungen\n" +
            "                {Skala:'LINEAR', MB:1000, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:100, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:10, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:1, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.1, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.0316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.01, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.00316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                {Skala:'LINEAR', MB:0.001, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                // Widerstände\n" +
            "                {Skala:'INVERS', MB:1e-9, Zmax:0.99, mw:'DC', CM:'C'},{Skala:'INVERS', MB:1e-8, Zmax:0.99, mw:'DC', CM:'C'},{Skala:'INVERS', MB:1e-7, Zmax:0.99, mw:'DC', CM:'C'},\n" +
            "                {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                {Skala:'INVERS', MB:1e-6, Zmax:0.99, mw:'DC', CM:'C'},{Skala:'INVERS', MB:1e-5, Zmax:0.99, mw:'DC', CM:'C'},{Skala:'INVERS', MB:1e-4, Zmax:0.99, mw:'DC', CM:'C'},\n" +
            "                //Ströme\n" +
            "                {Skala:'LINEAR', MB:1e-6, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-6, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-5, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-5, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-4, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-4, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-3, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-3, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-2, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-2, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1e-1, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-1, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                {Skala:'LINEAR', MB:1, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'AC', CM:'I'}\n" +
            "            ]},\n" +
            "            'NORMAMETER': {\n" +
            "                MSx:822, MSy: 117, MSr:73, Manz:20, Moffset:3.2986722,\n" +
            "                ZMx:419, ZMy:333, Zl:290,  Zlmin:100, Z0x:228, Z0y: 112, ZMaxx:602, ZMaxy:110,\n" +
            "                MSx2:894, MSy2: 299, MSr2:36, Manz2:20, Moffset2:0.78539816,Manz2Max:9,\n" +
            "                skala:true, color1:'#648296', color2:'black', color3:'white',\n" +
            "                MBplus: [\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:1000, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:100, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:10, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.1, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:1e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-4, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16e-1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'DC', CM:'I'}\n" +
            "                ], MBminus: [\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:-1000, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-100, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-31.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-10, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-3.16, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-0.1, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:-1e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-4, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-1e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-1e-2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-1e-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16e-1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-1, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-3.16, Zmax:1, mw:'DC', CM:'I'}\n" +
            "                ], MBwechsel : [\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:1000, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:100, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:10, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:1, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.1, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:1e-4, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-4, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-3, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-3, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-2, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-2, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1e-1, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16e-1, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'AC', CM:'I'}\n" +
            "                ], MBextra : [\n" +
            "                    // Widerstände\n" +
            "                    {Skala:'OHMSCH', MB:22, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'INVERS2', MB:0.81e3, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'INVERS2', MB:0.81e4, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'INVERS2', MB:0.81e6, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:0.38e-8, Zmax:1, mw:'DC', CM:'C'},\n" +
            "                    {Skala:'OHMSCH', MB:0.38e-6, Zmax:1, mw:'DC', CM:'C'}\n" +
            "                ]\n" +
            "            },\n" +
            "            'CA5001':{\n" +
            "                MSx:304, MSy: 726, MSr:148, Manz:24, Moffset:0.1308996938,\n" +
            "                ZMx:305, ZMy:457, Zl:390,  Zlmin:120, Z0x:39, Z0y: 180, ZMaxx:570, ZMaxy:181, Manz2Max:0, skala:true,\n" +
            "                color1:'#333333', color2:'#CCCCCC', color3:'black',\n" +
            "                MBplus: [\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:1000, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:100, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:10, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:3.16, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.1, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:5e-3, Zmax:0.992, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:5e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:5e-1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    //Ströme AC\n" +
            "                    {Skala:'LINEAR', MB:5e-1, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:5e-2, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:5e-3, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    //Widerstände\n" +
            "                    {Skala:'INVERS2', MB:140, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'INVERS2', MB:14000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    // Spannungen AC\n" +
            "                    {Skala:'LINEAR', MB:10, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:31.6, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:100, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:316, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:1000, Zmax:1, mw:'DC', CM:'U'}\n" +
            "                ]\n" +
            "            },\n" +
            "            'CA5011':{\n" +
            "                MSx:307, MSy: 734, MSr:159, Manz:24, Moffset:0.12083048667,\n" +
            "                ZMx:312, ZMy:462, Zl:390,  Zlmin:120, Z0x:48, Z0y: 182, ZMaxx:572, ZMaxy:186, Manz2Max:0,\n" +
            "                skala:true, color1:'#333333', color2:'#CCCCCC', color3:'black',\n" +
            "                MBplus: [\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},{Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'F'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'D'},\n" +
            "                    //Widerstände\n" +
            "                    {Skala:'LINEAR', MB:5e1, Zmax:1, mw:'DC', CM:'R'},{Skala:'LINEAR', MB:5e2, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'LINEAR', MB:5e3, Zmax:1, mw:'DC', CM:'R'},{Skala:'LINEAR', MB:5e4, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'LINEAR', MB:5e5, Zmax:1, mw:'DC', CM:'R'},{Skala:'LINEAR', MB:5e6, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'LINEAR', MB:5e7, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:10, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:1, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:0.5, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:0.05, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:5e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:5e-4, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:0.5, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:5, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:50, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:500, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:1000, Zmax:1, mw:'DC', CM:'U'}\n" +
            "                ]\n" +
            "            },\n" +
            "            'GANZUNIV1':{\n" +
            "                MSx:339, MSy: 716, MSr:124, Manz:24, Moffset:0.12083048667,\n" +
            "                ZMx:343, ZMy:472, Zl:390,  Zlmin:150, Z0x:84, Z0y: 190, ZMaxx:599, ZMaxy:186,\n" +
            "                Manz2Max:0,\n" +
            "                skala:true, color1:'#b7b4ad', color2:'black', color3:'white',\n" +
            "                MBplus: [\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:1200, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:600, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:300, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:120, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:30, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:12, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:3, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.06, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:0.03, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.012, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    // Widerstände\n" +
            "                    {Skala:'OHMSCH', MB:100000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:10000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:1000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:100, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:10, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:3e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:1.2e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:3e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:1.2e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:0.06, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:0.3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1.2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:6, Zmax:1, mw:'DC', CM:'I'}\n" +
            "                ], MBminus: [\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:-1200, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-600, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-300, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-120, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-30, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-12, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-3, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.6, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-0.06, Zmax:1, mw:'DC', CM:'U'},{Skala:'LINEAR', MB:-0.03, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:-0.012, Zmax:1, mw:'DC', CM:'U'},\n" +
            "                    // Widerstände\n" +
            "                    {Skala:'OHMSCH', MB:100000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:10000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:1000, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:100, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    {Skala:'OHMSCH', MB:10, Zmax:1, mw:'DC', CM:'R'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:-3e-4, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-1.2e-3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-3e-3, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-1.2e-2, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-0.06, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-0.3, Zmax:1, mw:'DC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:-1.2, Zmax:1, mw:'DC', CM:'I'},{Skala:'LINEAR', MB:-6, Zmax:1, mw:'DC', CM:'I'}\n" +
            "                ], MBwechsel : [\n" +
            "                    // Spannungen\n" +
            "                    {Skala:'LINEAR', MB:1200, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:600, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:300, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:120, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:30, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:12, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:3, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.6, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.06, Zmax:1, mw:'AC', CM:'U'},{Skala:'LINEAR', MB:0.03, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    {Skala:'LINEAR', MB:0.012, Zmax:1, mw:'AC', CM:'U'},\n" +
            "                    // Widerstände\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    {Skala:'OFF', MB:1, Zmax:0, mw:'DC', CM:'N'},\n" +
            "                    //Ströme\n" +
            "                    {Skala:'LINEAR', MB:3e-4, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:1.2e-3, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:3e-3, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:1.2e-2, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:0.06, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:0.3, Zmax:1, mw:'AC', CM:'I'},\n" +
            "                    {Skala:'LINEAR', MB:1.2, Zmax:1, mw:'AC', CM:'I'},{Skala:'LINEAR', MB:6, Zmax:1, mw:'AC', CM:'I'}\n" +
            "                ]\n" +
            "            },\n" +
            "            'LM1010':{\n" +
            "                MSx:1, MSy: 1, MSr:1, Manz:0, Moffset:0.0,\n" +
            "                ZMx:387, ZMy: 488, Zl:410,  Zlmin:130, Z0x:109, Z0y: 202, ZMaxx:663, ZMaxy:196, Manz2Max:0,\n" +
            "                skala:true, color1:'#333333', color2:'#CCCCCC', color3:'black',\n" +
            "                WMU: [3,10,30,100,300,1000],\n" +
            "                WMI: [0.1,0.3,1,3,10,30]\n" +
            "            },\n" +
            "            'EPM8705':{ },\n" +
            "            'ESCORT97':{ },\n" +
            "            'MX0090':{ },\n" +
            "            'PX120':{ },\n" +
            "            'STA100':{ },\n" +
            "            'STHz':{ },\n" +
            "            'STV':{ },\n" +
            "            'STV2':{ },\n" +
            "            'STV500':{ },\n" +
            "            'STcosf':{ },\n" +
            "            'WATTMETER':{ },\n" +
            "            'WM01':{}\n" +
            "        }";
    /**
     * Parsed form of setupMG, shared by every call of the cached factory. It stays null until a
     * parse succeeds, so a failed parse is retried on the next call, and setting it back to null
     * forces a fresh parse of the current setupMG.
     */
    public static MGlist messgeraeteListe = null;
    /**
     * Returns the setup object stored under mg.name(), so that name must equal a quoted meter name
     * in setupMG exactly, case included, since only unquoted keys get lower-cased. The same
     * instance comes back on every call for a given name, so changes a caller makes to it are seen
     * by later callers. A name missing from the map makes get return null and the angle step then
     * throws a NullPointerException; a failed parse returns null instead.
     */
    public static MultimeterSetup MultimeterSetup(MG mg)  {
        if ( messgeraeteListe == null) {
            // Wrapping the literal under the key mg gives the top-level object the shape of
            // MGlist, whose only field is the meter map.
            String json = "{mg:" + setupMG + "}";
            // Line comments are stripped first, up to and including their newline. If whitespace
            // were removed before this step, the first // would run on to the end of the string
            // and swallow every later entry.
            json = json.replaceAll("\\/\\/[^\\n]*\\n", "");
            // Removes every whitespace character, also inside quoted values, so the key pattern
            // below never meets spaces. A string value in setupMG must therefore not depend on
            // spaces.
            json = json.replaceAll("[\\s\\n]+", "");
            // Turns single-quoted names and strings into JSON double quotes. This must come before
            // the key loop, whose pattern excludes the double quote, so that quoted names such as
            // UNIGOR are not mistaken for bare keys and keep their case.
            json = json.replaceAll("\\'", "\\\"");
            Matcher m;
            // quote the unquoted keys one by one and lower-case them
            while ((m = Pattern.compile("^(.*[\\{\\,])([^\\\":]+)(:.*$)").matcher(json)).find()) {
                json = m.group(1) + "\"" + m.group(2).toLowerCase() + "\"" + m.group(3);
            }
            // A default ObjectMapper does the binding; with its default settings a key that
            // matches no property makes readValue throw, which lands in the catch below.
            ObjectMapper mapper = new ObjectMapper();
            try {
                messgeraeteListe = mapper.readValue(json, MGlist.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (messgeraeteListe!=null) {
            // The map value itself is handed out, not a copy, so the angle fields below are
            // written into the shared cached object.
            MultimeterSetup setup = messgeraeteListe.mg.get(mg.name());
            // Arc tangent of the x offset over the y offset from point (Z0x, Z0y) to (ZMx, ZMy),
            // negated. For UNIGOR, 262/336 ≈ 0.780 gives Zarg0 ≈ -0.662 rad. The differences are
            // divided as doubles, so an entry without these keys, such as 'EPM8705':{ }, gives
            // 0.0/0 and Zarg0 becomes NaN instead of throwing.
            setup.Zarg0 = -Math.atan((double) (setup.ZMx - setup.Z0x) / (setup.ZMy - setup.Z0y));
            // Same construction from (ZMx, ZMy) toward (ZMaxx, ZMaxy) without the sign flip. For
            // UNIGOR, 250/341 ≈ 0.733 gives ZargMax ≈ 0.633 rad. Both angles are recomputed on
            // every call.
            setup.ZargMax =  Math.atan((double) (setup.ZMaxx - setup.ZMx) / (setup.ZMy - setup.ZMaxy));
            return setup;
        }
         // Reached only when the parse above failed and the cache is still null.
         return null;
    }
    /**
     * Applies the same normalisation to a single meter object instead of the whole table, without
     * the mg wrapper and without caching, and binds through JSON.jsonToObj rather than the
     * ObjectMapper. Each call builds a fresh instance, so changes to it are not shared, and the
     * angles are derived from its own points as in the cached lookup.
     */
    private static MultimeterSetup MultimeterSetupJson(String json)  {
        json = json.replaceAll("\\/\\/[^\\n]*\\n","");
        json = json.replaceAll("[\\s\\n]+","");
        json = json.replaceAll("\\'","\\\"");
        Matcher m;
        // quote the unquoted keys one by one and lower-case them
        while( (m = Pattern.compile("^(.*[\\{\\,])([^\\\":]+)(:.*$)").matcher(json)).find()){
           json = m.group(1)+"\""+m.group(2).toLowerCase()+"\""+m.group(3);
        }
        // The two angle lines dereference ms directly, so a null result from jsonToObj would throw
        // a NullPointerException there.
        MultimeterSetup ms = JSON.jsonToObj(json,MultimeterSetup.class);
        // An input that leaves ZMy equal to Z0y gives ±π/2 when the x values differ, or NaN when
        // they coincide too.
        ms.Zarg0 = - Math.atan((double)(ms.ZMx-ms.Z0x) / (ms.ZMy-ms.Z0y));
        ms.ZargMax =  Math.atan((double)(ms.ZMaxx-ms.ZMx) / (ms.ZMy-ms.ZMaxy));
        return ms;
    }

    /**
     * Parses the table and prints the NORMAMETER setup through the Lombok toString, which lists
     * every field including the entry arrays.
     */
    public static void main(String args[]) {
        MultimeterSetup setup = MultimeterSetup(MG.NORMAMETER);
        System.out.println(setup);
    }

    /**
     * One entry of an MB array. In setupMG, Skala takes OFF, LINEAR, OHMSCH, INVERS or INVERS2,
     * and Zmax takes 0, 0.99, 0.992 or 1. CM also uses C and N besides the letters listed below,
     * and every OFF entry has Zmax 0. After normalisation its keys arrive lower-cased as skala,
     * mb, zmax, mw and cm.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class MB {
        String Skala = "";   // Skala
        /**
         * Holds the signed value from the table, so it is negative throughout every MBminus array.
         */
        double MB = 0;       // Messbereich
        double Zmax = 0;     // Maximale Zeigerlänge
        String mw="";        // Messwerk AC/DC
        String CM = "";      // Messgröße (U,I,R,F,D usw..)
    }
    /**
     * Root object of the normalised table. Its only field, mg, maps each meter name, with the case
     * kept from setupMG, to that meter's setup. Lookup goes only by exact string key, so MG
     * constant names and table names must match.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class  MGlist {
        HashMap<String,MultimeterSetup> mg;
    }

    public int MSx;
    public int MSy;
    public int MSr;
    /**
     * Defaults to 1 when an entry omits it. In setupMG it equals the MBplus length for UNIGOR (36)
     * and NORMAMETER (20), while LM1010 sets it to 0 and has no MB arrays.
     */
    public int Manz = 1;
    public double Moffset = 0;
    /**
     * MSx2, MSy2, MSr2, Manz2 and Moffset2 appear only in the NORMAMETER entry, which alone also
     * has MBextra. Every other meter keeps these at 0 or at their initial values.
     */
    public int MSx2;
    public int MSy2;
    public int MSr2;
    public int Manz2 = 1;        // Anzahl Messbereiche
    public double Moffset2 = 0;     // Offset
    /**
     * Written Manz2Max in setupMG, and lower-casing turns that key into manz2max. Most entries set
     * it to 0, NORMAMETER sets it to 9, and the empty entries keep the initial 0.
     */
    public int Manz2max = 0;
    /**
     * ZMx/ZMy, Z0x/Z0y and ZMaxx/ZMaxy are the three points from which both factories compute
     * Zarg0 and ZargMax. ZMy must differ from Z0y and ZMaxy to get a finite tangent argument.
     */
    public int ZMx;
    public int ZMy;
    public int Zl;
    public int Zlmin;
    public int Z0x;
    public int Z0y;
    public int ZMaxx;
    public int ZMaxy;
    /**
     * Not present in setupMG; only the factory methods fill these two, so an instance built any
     * other way keeps 0 here.
     */
    public double Zarg0;
    public double ZargMax;
    /**
     * True in every non-empty entry of setupMG, and false for the empty ones, which leave it at
     * the boolean default.
     */
    public boolean skala;
    /**
     * Hex or named colour strings as written in setupMG, for example '#648296' or 'black'; null
     * for the empty entries.
     */
    public String color1;
    public String color2;
    public String color3;
    /**
     * Entry arrays per meter. CA5001 and CA5011 define only MBplus, GANZUNIV1 and UNIGOR add
     * MBminus and MBwechsel, and NORMAMETER alone adds MBextra. Any array a meter omits stays
     * null, so callers must check before indexing.
     */
    public MB[] MBplus;
    public MB[] MBminus;
    public MB[] MBwechsel;
    public MB[] MBextra;
    /**
     * Numeric lists given only by LM1010, for example WMU [3,10,30,100,300,1000]; null in every
     * other entry.
     */
    public double[] WMU;
    public double[] WMI;

}
