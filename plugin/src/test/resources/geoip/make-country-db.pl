#!/usr/bin/perl
# Writes the tiny GeoIP2-Country test database used by the GeoIP tests.
# Usage: perl make-country-db.pl test-country.mmdb   (needs libmaxmind-db-writer-perl)
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my $out = shift or die "usage: $0 <output.mmdb>\n";

my %types = (country => 'map', names => 'map', en => 'utf8_string', iso_code => 'utf8_string');

my $tree = MaxMind::DB::Writer::Tree->new(
   ip_version               => 6,
   record_size              => 24,
   database_type            => 'GeoLite2-Country',
   languages                => ['en'],
   description              => { en => 'WelsaRa test country database' },
   alias_ipv6_to_ipv4       => 1,
   # 10/8 and 127/8 are reserved; keep them for the tests
   remove_reserved_networks => 0,
   map_key_type_callback    => sub { $types{ $_[0] } },
);

my @networks = (
   ['8.8.8.0/24',  'United States', 'US'],
   ['10.0.0.0/24', 'Germany',       'DE'],
   ['10.0.1.0/24', 'France',        'FR'],
   ['127.0.0.0/8', 'Canada',        'CA'],
);
for my $n (@networks) {
   my ($network, $name, $iso) = @$n;
   $tree->insert_network($network, { country => { names => { en => $name }, iso_code => $iso } });
}

open my $fh, '>:raw', $out or die "cannot write $out: $!\n";
$tree->write_tree($fh);
close $fh or die "cannot close $out: $!\n";
