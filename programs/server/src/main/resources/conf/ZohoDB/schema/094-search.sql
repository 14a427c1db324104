-- The geo names that the search suggestions read (ZRSearchSuggest, through ZRMapRedisUtil's database path): a few countries
-- (independent ones, FCODE PCLI, with their GeoNames ids) and their states. Not a full geo names database: a table's places
-- outside this list are not suggested.
INSERT INTO zrgeocountry (GEONAMEID, COUNTRYNAME, ISO_ALPHA2, ISO_ALPHA3, FCODE, LATITUDE, LONGITUDE) VALUES
    ('1269750', 'India', 'IN', 'IND', 'PCLI', 22, 79), ('6252001', 'United States', 'US', 'USA', 'PCLI', 39.76, -98.5),
    ('2077456', 'Australia', 'AU', 'AUS', 'PCLI', -25, 135)
ON CONFLICT (GEONAMEID) DO NOTHING;
INSERT INTO zrgeostateprovince (GEONAMEID, STATENAME, COUNTRYGEONAMEID, LATITUDE, LONGITUDE) VALUES
    ('1267254', 'Kerala', '1269750', 10, 76.5), ('1255053', 'Tamil Nadu', '1269750', 11, 78), ('1267701', 'Karnataka', '1269750', 13.5, 76),
    ('5332921', 'California', '6252001', 37.25, -119.75), ('4736286', 'Texas', '6252001', 31.25, -99.25), ('5128638', 'New York', '6252001', 43, -75.5),
    ('2155400', 'New South Wales', '2077456', -33, 146), ('2145234', 'Victoria', '2077456', -37, 144), ('2152274', 'Queensland', '2077456', -20, 145)
ON CONFLICT (GEONAMEID) DO NOTHING;
