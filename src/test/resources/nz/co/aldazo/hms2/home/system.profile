userprofiles=alice, bob, carol
product.version=1.0.0
